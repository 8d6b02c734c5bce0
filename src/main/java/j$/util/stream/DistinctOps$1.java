/*
 * Implements the stateful distinct stage of a reference stream pipeline, picking a strategy from
 * the upstream pipeline's flags. When DISTINCT is already known, each path passes data through
 * unchanged. When ORDERED is known, parallel work goes through a reduction into a collection.
 * Otherwise a concurrent map collects elements eagerly, or a distinct spliterator wraps them
 * lazily. Sequential use goes through opWrapSink, which picks a sink type by whether the input is
 * known to be sorted.
 */
package j$.util.stream;

import j$.util.Spliterator;
import j$.util.concurrent.ConcurrentHashMap;
import j$.util.function.IntFunction;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class DistinctOps$1 extends ReferencePipeline$StatefulOp {
    public static final int $r8$clinit;

    static {
        $r8$clinit = 0;
    }

    DistinctOps$1(AbstractPipeline pipeline, int flags) {
        super(pipeline, flags);
    }

    /**
     * Runs a parallel reduction built from three helper lambdas and wraps the resulting collection
     * in a node; both parallel paths use it for ordered input.
     */
    static Nodes$CollectionNode reduce(AbstractPipeline pipeline, Spliterator spliterator) {
        SliceOps$2$$ExternalSyntheticLambda0 combiner = new SliceOps$2$$ExternalSyntheticLambda0(15);
        SliceOps$2$$ExternalSyntheticLambda0 accumulator = new SliceOps$2$$ExternalSyntheticLambda0(16);
        SliceOps$2$$ExternalSyntheticLambda0 supplier = new SliceOps$2$$ExternalSyntheticLambda0(17);
        Object reduced = new ReduceOps$1(1, supplier, accumulator, combiner, 3).evaluateParallel(pipeline, spliterator);
        return new Nodes$CollectionNode((Collection) reduced);
    }

    @Override
    final Node opEvaluateParallel(Spliterator spliterator, IntFunction generator, AbstractPipeline pipeline) {
        StreamOpFlag flag = StreamOpFlag.DISTINCT;
        int flags = pipeline.getStreamAndOpFlags();
        // Upstream already known distinct: evaluate it as is, with no extra work.
        if (flag.isKnown(flags)) {
            return pipeline.evaluate(spliterator, false, generator);
        } else {
            flag = StreamOpFlag.ORDERED;
            flags = pipeline.getStreamAndOpFlags();
            if (flag.isKnown(flags)) {
                return reduce(pipeline, spliterator);
            } else {
                // null can't be a map key, so its presence is tracked separately
                AtomicBoolean seenNull = new AtomicBoolean(false);
                // The forEach action receives both shared objects; afterwards the map's keys hold
                // the collected elements and seenNull tells whether a null was met.
                Map map = new ConcurrentHashMap<>();
                MatchOps$$ExternalSyntheticLambda0 action = new MatchOps$$ExternalSyntheticLambda0(1, seenNull, map);
                ForEachOps$ForEachOp$OfRef forEachOp = new ForEachOps$ForEachOp$OfRef(action, false);
                forEachOp.evaluateParallel(pipeline, spliterator);
                Set keys = map.keySet();
                Set result;
                if (seenNull.get()) {
                    // A HashSet copy of the keys is made so null can be added; without a null the
                    // key set view is returned directly.
                    HashSet withNull = new HashSet(keys);
                    withNull.add(null);
                    result = withNull;
                } else {
                    result = keys;
                }
                return new Nodes$CollectionNode(result);
            }
        }
    }

    @Override
    final Spliterator opEvaluateParallelLazy(AbstractPipeline pipeline, Spliterator spliterator) {
        StreamOpFlag flag = StreamOpFlag.DISTINCT;
        int flags = pipeline.getStreamAndOpFlags();
        if (flag.isKnown(flags)) {
            return pipeline.wrapSpliterator(spliterator);
        }
        flag = StreamOpFlag.ORDERED;
        flags = pipeline.getStreamAndOpFlags();
        if (flag.isKnown(flags)) {
            // Ordered input is collected eagerly through reduce, and the lazy result is the
            // spliterator of that node.
            return reduce(pipeline, spliterator).spliterator_2();
        }
        Spliterator wrapped = pipeline.wrapSpliterator(spliterator);
        // Unordered input stays lazy: the wrapped upstream spliterator is wrapped once more in a
        // distinct spliterator.
        StreamSpliterators$DistinctSpliterator distinct = new StreamSpliterators$DistinctSpliterator(wrapped);
        return distinct;
    }

    @Override
    final Sink opWrapSink(int flags, Sink sink) {
        Objects.requireNonNull(sink);
        StreamOpFlag flag = StreamOpFlag.DISTINCT;
        boolean known = flag.isKnown(flags);
        if (known) {
            return sink;
        }
        // Known-sorted input gets its own sink type, which is also handed this op; any other input
        // gets the general one.
        flag = StreamOpFlag.SORTED;
        known = flag.isKnown(flags);
        if (known) {
            DistinctOps$1$1 sortedSink = new DistinctOps$1$1(this, sink);
            return sortedSink;
        } else {
            DistinctOps$1$2 unsortedSink = new DistinctOps$1$2(sink);
            return unsortedSink;
        }
    }
}
