package com.telsalix.hops.log;

/**
 * One criterion a structured log field value is compared with.
 */
public class StructuredLogQueryParameter {

    public enum CompareMethod {
        equals,
        contains,
        regex
    }

    private final CompareMethod compareMethod;
    private final String value;

    /**
     * A criterion the field value must equal.
     */
    public StructuredLogQueryParameter(final String value) {
        this(CompareMethod.equals, value);
    }

    public StructuredLogQueryParameter(final CompareMethod compareMethod, final String value) {
        this.compareMethod = compareMethod;
        this.value = value;
    }

    public CompareMethod getCompareMethod() {
        return compareMethod;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return compareMethod + " " + value;
    }
}
