// Stand-in for the desugared java.util.stream library (j$.*) that DistinctOps$1 is output of: no
// served package has these names. Only the types and members DistinctOps$1 names, enough to compile.
package j$.util.function;

public interface IntFunction {
    Object apply(int value);
}
