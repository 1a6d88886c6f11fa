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

    public String getValue() {
        return value;
    }

    /**
     * @return whether the field value meets this criterion; a regex must match the whole value
     */
    public boolean matches(final String fieldValue) {
        switch (compareMethod) {
            case contains:
                return fieldValue.contains(value);
            case regex:
                return fieldValue.matches(value);
            default:
                return fieldValue.equals(value);
        }
    }

    @Override
    public String toString() {
        return compareMethod + " " + value;
    }
}
