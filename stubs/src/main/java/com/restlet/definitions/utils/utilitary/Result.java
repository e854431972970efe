package com.restlet.definitions.utils.utilitary;

import java.util.function.Function;

/**
 * Stand-in for the RWADEF converter's result of one step, chained to the next with flatMap.
 */
public final class Result<T> {

    private final T result;

    public Result(T result) {
        this.result = result;
    }

    public <U> Result<U> flatMap(Function<T, Result<U>> next) {
        return next.apply(result);
    }

    public T getResult() {
        return result;
    }
}
