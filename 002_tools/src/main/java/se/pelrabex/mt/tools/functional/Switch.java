/*
 * Dispatches on the runtime type of one object, building a chain of cases and then running the
 * function of the best matching one. Switch.on captures the object, and the caseIsNull methods
 * open a Case (returning a value) or a VoidCase (returning nothing). Each caseIs call compares its
 * class with the best match so far through isBetterMatch and keeps only the winner's function, so
 * a more specific class wins whatever its position in the chain. A terminal call such as get,
 * getDefault, getOrThrow, run or runOrElse applies the kept function or handles the no-match case.
 * Primitive class literals such as int.class match the boxed value.
 */
package se.pelrabex.mt.tools.functional;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Switching on Java Objects. No switching on primitives.
 * 
 * Understands the current Java primitive boxings:
 * always using the most specific class. 
 */
public final class Switch {

    private final Object o;

    private Switch(Object o) {
        this.o = o;
    }

    public static Switch on(Object o) {
        return new Switch(o);
    }

    /**
     * shortcut to not have to specify a functor
     */
    public <R> Case<R> caseIsNull(R returnMe) {
        return new Case<R>(o).caseIsNull(returnMe);
    }

    /**
     * shortcut to not have to specify a functor
     */
    public VoidCase caseIsNull() {
        return new VoidCase(o);
    }

    /**
     * shortcut to not have to specify a functor
     */
    public <R> Case<R> caseIsNull(Supplier<? extends RuntimeException> thrown, Class<R> returntype) {
        return new Case<R>(o).caseIsNull(thrown, returntype);
    }

    /**
     * shortcut to not have to specify a functor
     */
    public <R> Case<R> caseIsNull(Supplier<R> fun) {
        return new Case<R>(o).caseIsNull(fun);
    }

    public static class VoidCase {

        private final Object o;
        /**
         * Function of the best match so far; it stays null until some caseIs matches, and run and
         * runOrElse use that null as the no-match signal.
         */
        private Consumer consumer;
        @SuppressWarnings("unchecked")
        private Class<?> matched;

        private VoidCase(Object o) {
            this.o = o;
        }

        @SuppressWarnings("unchecked")
        public <T> VoidCase caseIs(Class<T> cl, Consumer<T> fun) {
            // A class that o is an instance of is tried first; the branches below only catch
            // primitive class literals, because cl.isAssignableFrom(int.class) holds only when cl
            // is int.class itself. Example: o = Integer 5 with cl = int.class fails isBetterMatch,
            // since int.class.isInstance is false for any object, but then takes the Integer
            // branch.
            if (Switch.isBetterMatch(cl, matched, o)) {
                consumer = fun;
                matched = cl;
            } else if (Boolean.class.isInstance(o) && cl.isAssignableFrom(boolean.class)) {
                consumer = fun;
                matched = cl;
            } else if (Byte.class.isInstance(o) && cl.isAssignableFrom(byte.class)) {
                consumer = fun;
                matched = cl;
            } else if (Character.class.isInstance(o) && cl.isAssignableFrom(char.class)) {
                consumer = fun;
                matched = cl;
            } else if (Short.class.isInstance(o) && cl.isAssignableFrom(short.class)) {
                consumer = fun;
                matched = cl;
            } else if (Integer.class.isInstance(o) && cl.isAssignableFrom(int.class)) {
                consumer = fun;
                matched = cl;
            } else if (Long.class.isInstance(o) && cl.isAssignableFrom(long.class)) {
                consumer = fun;
                matched = cl;
            } else if (Float.class.isInstance(o) && cl.isAssignableFrom(float.class)) {
                consumer = fun;
                matched = cl;
            } else if (Double.class.isInstance(o) && cl.isAssignableFrom(double.class)) {
                consumer = fun;
                matched = cl;
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public void run() throws Switch.NoMatchException {
            // With a null o no caseIs can match, so run always throws here.
            if (consumer == null) {
                throw new Switch.NoMatchException();
            }
            consumer.accept(o);
        }

        @SuppressWarnings("unchecked")
        public void runOrElse(Consumer orElse) {
            if (consumer == null) {
                orElse.accept(o);
            } else {
                consumer.accept(o);
            }
        }

    }

    public final static class Case<R> {

        private final Object o;
        private Function f;
        @SuppressWarnings("unchecked")
        private Class<?> matched;

        private Case(Object o) {
            this.o = o;
        }

        /**
         * A null o keeps this function, because every caseIs test fails for null and leaves f
         * untouched.
         */
        private Case<R> caseIsNull(R returnMe) {
            if (o == null) {
                f = (Object u) -> {
                    return returnMe;
                };
            }
            return this;
        }

        private Case<R> caseIsNull(Supplier<? extends RuntimeException> thrown, Class<R> returnType) {
            if (o == null) {
                // The exception is created by the supplier and thrown only when a terminal method
                // applies f.
                f = (Object u) -> {
                    throw thrown.get();
                };
            }
            return this;
        }

        private Case<R> caseIsNull(Supplier<R> fun) {
            if (o == null) {
                f = (Object u) -> {
                    return fun.get();
                };
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> Case<R> caseIs(Class<T> cl, Function<T, R> fun) {
            // Same selection as VoidCase.caseIs; the function kept here is what get, getOrThrow
            // and the getDefault variants later apply to o.
            if (Switch.isBetterMatch(cl, matched, o)) {
                f = fun;
                matched = cl;
            } else if (Boolean.class.isInstance(o) && cl.isAssignableFrom(boolean.class)) {
                f = fun;
                matched = cl;
            } else if (Byte.class.isInstance(o) && cl.isAssignableFrom(byte.class)) {
                f = fun;
                matched = cl;
            } else if (Character.class.isInstance(o) && cl.isAssignableFrom(char.class)) {
                f = fun;
                matched = cl;
            } else if (Short.class.isInstance(o) && cl.isAssignableFrom(short.class)) {
                f = fun;
                matched = cl;
            } else if (Integer.class.isInstance(o) && cl.isAssignableFrom(int.class)) {
                f = fun;
                matched = cl;
            } else if (Long.class.isInstance(o) && cl.isAssignableFrom(long.class)) {
                f = fun;
                matched = cl;
            } else if (Float.class.isInstance(o) && cl.isAssignableFrom(float.class)) {
                f = fun;
                matched = cl;
            } else if (Double.class.isInstance(o) && cl.isAssignableFrom(double.class)) {
                f = fun;
                matched = cl;
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public R getDefault(Supplier<R> getDefault) {
            // f is null only when no case matched, so the supplier runs only then.
            if (f == null) {
                return getDefault.get();
            }
            // Unchecked cast: the kept function was typed Function<T, R> when registered, and its
            // T was checked against o by isInstance or by a boxing branch.
            return (R) f.apply(o);
        }

        @SuppressWarnings("unchecked")
        public R getDefault(R getDefault) {
            if (f == null) {
                return getDefault;
            }
            return (R) f.apply(o);
        }

        @SuppressWarnings("unchecked")
        public R get() throws Switch.NoMatchException {
            if (f == null) {
                throw new Switch.NoMatchException();
            }
            return (R) f.apply(o);
        }

        @SuppressWarnings("unchecked")
        public R getOrThrow(Supplier<RuntimeException> ex) {
            if (f == null) {
                throw ex.get();
            }
            return (R) f.apply(o);
        }
    }

    public static class NoMatchException extends Exception {

        public NoMatchException() {
            super();
        }

    }

    /**
     * Returns true when test should replace the current best match for o. Examples: matched
     * Comparable and test Integer gives true, because a class beats an interface; matched Integer
     * and test Comparable gives false; matched Number and test Integer gives true, because Number
     * is assignable from Integer; the reverse order keeps Integer.
     */
    private static boolean isBetterMatch(Class test, Class matched, Object o) {
        // null is never matched; use caseIsNull()
        if (o == null) {
            return false;
        }
        // the object is not an instance of test
        if (!test.isInstance(o)) {
            return false;
        }

        // found a match
        if (matched == null) {
            return true;
        }

        // an interface never replaces an earlier class match
        if ((!matched.isInterface()) && test.isInterface()) {
            return false;
        }

        // if previous was interface, better take a class now
        if (matched.isInterface() && !test.isInterface()) {
            return true;
        }

        if (matched.isAssignableFrom(test)) {
            // found a more specific match
            return true;
        }

        // test was not more specific than previous match
        return false;
    }

}
