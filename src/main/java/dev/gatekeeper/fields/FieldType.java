package dev.gatekeeper.fields;

/** The closed set of value types a field can hold. */
public enum FieldType {
    /**
     * An unknown name in JSON loads as null, which normalized() rejects.
     */
    STRING, TEXT, INTEGER, NUMBER, BOOLEAN, EMAIL, PHONE, URL, DATE, ENUM
}
