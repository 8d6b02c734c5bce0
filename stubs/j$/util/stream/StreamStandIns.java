// Stand-in for the desugared java.util.stream library (j$.*) that DistinctOps$1 is output of: no
// served package has these names. Only the types and members DistinctOps$1 names, enough to compile.
package j$.util.stream;

import j$.util.Spliterator;
import j$.util.function.IntFunction;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

interface Node {
}

interface Sink {
}

enum StreamOpFlag {
    DISTINCT, SORTED, ORDERED;

    /** Each flag has two bits in a flags word; "set" is 01 there. */
    boolean isKnown(int flags) {
        int shift = 2 * ordinal();
        return (flags & (3 << shift)) == (1 << shift);
    }
}

abstract class AbstractPipeline {
    abstract int getStreamAndOpFlags();

    abstract Node evaluate(Spliterator spliterator, boolean flatten, IntFunction generator);

    abstract Spliterator wrapSpliterator(Spliterator spliterator);
}

abstract class ReferencePipeline$StatefulOp {
    ReferencePipeline$StatefulOp(AbstractPipeline upstream, int opFlags) {
    }

    abstract Node opEvaluateParallel(Spliterator spliterator, IntFunction generator, AbstractPipeline pipeline);

    abstract Spliterator opEvaluateParallelLazy(AbstractPipeline pipeline, Spliterator spliterator);

    abstract Sink opWrapSink(int flags, Sink sink);
}

final class Nodes$CollectionNode implements Node {
    private final Collection<?> collection;

    Nodes$CollectionNode(Collection<?> collection) {
        this.collection = collection;
    }

    Spliterator spliterator_2() {
        // Throws here; the real node returns its collection's spliterator.
        throw new UnsupportedOperationException("desugaring stand-in");
    }
}

final class SliceOps$2$$ExternalSyntheticLambda0 {
    SliceOps$2$$ExternalSyntheticLambda0(int id) {
    }
}

final class MatchOps$$ExternalSyntheticLambda0 {
    MatchOps$$ExternalSyntheticLambda0(int id, AtomicBoolean seenNull, Map<?, ?> map) {
    }
}

final class ReduceOps$1 {
    ReduceOps$1(int shape, Object supplier, Object accumulator, Object combiner, int flags) {
    }

    Object evaluateParallel(AbstractPipeline pipeline, Spliterator spliterator) {
        // Throws here; the real op runs the reduction in parallel.
        throw new UnsupportedOperationException("desugaring stand-in");
    }
}

final class ForEachOps$ForEachOp$OfRef {
    ForEachOps$ForEachOp$OfRef(Object consumer, boolean ordered) {
    }

    Object evaluateParallel(AbstractPipeline pipeline, Spliterator spliterator) {
        // Throws here; the real op runs the action on each element in parallel.
        throw new UnsupportedOperationException("desugaring stand-in");
    }
}

final class StreamSpliterators$DistinctSpliterator implements Spliterator {
    /**
     * The argument is ignored; the real spliterator wraps it and drops duplicates.
     */
    StreamSpliterators$DistinctSpliterator(Spliterator spliterator) {
    }
}

final class DistinctOps$1$1 implements Sink {
    DistinctOps$1$1(DistinctOps$1 op, Sink downstream) {
    }
}

final class DistinctOps$1$2 implements Sink {
    DistinctOps$1$2(Sink downstream) {
    }
}
