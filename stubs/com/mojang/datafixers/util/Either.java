// Stand-in for Minecraft (host): Either (DataFixerUpper), a value that is one of two types.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(Objects.requireNonNull(value));
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(Objects.requireNonNull(value));
    }

    public abstract Optional<L> left();

    /**
     * There is no equals or hashCode here, so two Left values with equal contents are not equal;
     * the library's Left and Right compare by value.
     */
    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        @Override
        public Optional<L> left() {
            return Optional.of(value);
        }

        @Override
        public String toString() {
            return "Left[" + value + "]";
        }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) {
            this.value = value;
        }

        @Override
        public Optional<L> left() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "Right[" + value + "]";
        }
    }
}
