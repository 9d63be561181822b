package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.io.Serializable;

/**
 * One predicted value with its units. Subclasses fix T and report their type.
 */
@ScioApi
public abstract class ScioAttribute<T> implements Serializable {
    @ScioApi
    public enum AttributeType {
        @ScioApi NUMERIC,
        @ScioApi STRING,
        @ScioApi DATE_TIME
    }

    private String attributeId;
    private String units;
    private String confidence;
    /**
     * Null until setValue is called.
     */
    private T value;


    @ScioApi
    public ScioAttribute(String attributeId) {
        this.attributeId = attributeId;
    }

    @ScioApi
    public String getUnits() {
        return units;
    }

    @ScioApi
    public T getValue() {
        return value;
    }

    /**
     * Set after construction. Parsing sets numeric_unit here for every attribute type.
     */
    public void setUnits(String units) {
        this.units = units;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @ScioApi
    abstract public AttributeType getAttributeType();

    @ScioApi
    public String getConfidence() {
        return confidence;
    }
}
