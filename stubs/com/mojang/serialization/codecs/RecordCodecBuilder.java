// Stand-in for DataFixerUpper's RecordCodecBuilder (library): a named field with its getter, and create(i -> i.group(...).apply(i, ctor)) for arities 1, 2, 3 and 8.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Functions.Function3;
import com.mojang.serialization.Functions.Function8;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec: how it is stored (a MapCodec) and how it is read from the object. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private void encodeFrom(O value, JsonObject obj) {
        field.encode(getter.apply(value), obj);
    }

    private F decodeFrom(JsonObject obj) {
        return field.decode(obj);
    }

    private static <O> Codec<O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        return Codec.of(value -> {
            JsonObject obj = new JsonObject();
            for (RecordCodecBuilder<O, ?> f : fields) f.encodeFrom(value, obj);
            return obj;
        }, json -> {
            if (!json.isJsonObject()) throw new IllegalStateException("Not an object: " + json);
            JsonObject obj = json.getAsJsonObject();
            Object[] args = new Object[fields.size()];
            // The first field that fails to decode throws here and stops decoding, whereas the
            // library reports failures as a DataResult error.
            for (int k = 0; k < args.length; k++) args[k] = fields.get(k).decodeFrom(obj);
            return ctor.apply(args);
        });
    }

    /**
     * Only group for 1, 2, 3 and 8 fields exists here; DataFixerUpper's Instance offers group for
     * every field count from 1 to 16.
     */
    public static final class Instance<O> {
        Instance() {
        }

        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
            return new P1<>(f1);
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(f1, f2);
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                                                    RecordCodecBuilder<O, T3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
            return new P8<>(f1, f2, f3, f4, f5, f6, f7, f8);
        }
    }

    public record P1<O, T1>(RecordCodecBuilder<O, T1> f1) {
        /**
         * The instance argument is ignored here, whereas the library uses it to combine the
         * fields.
         */
        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, Function<T1, O> ctor) {
            return build(List.of(f1), a -> ctor.apply((T1) a[0]));
        }
    }

    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, BiFunction<T1, T2, O> ctor) {
            return build(List.of(f1, f2), a -> ctor.apply((T1) a[0], (T2) a[1]));
        }
    }

    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                                    RecordCodecBuilder<O, T3> f3) {
        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, Function3<T1, T2, T3, O> ctor) {
            return build(List.of(f1, f2, f3), a -> ctor.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public record P8<O, T1, T2, T3, T4, T5, T6, T7, T8>(
            RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
            RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
            RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> ctor) {
            return build(List.of(f1, f2, f3, f4, f5, f6, f7, f8), a -> ctor.apply((T1) a[0], (T2) a[1],
                    (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
    }
}
