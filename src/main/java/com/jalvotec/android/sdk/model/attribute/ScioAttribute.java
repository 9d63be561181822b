/*
 * Holds one attribute of a model: an id, a value of type T, units, a label and an optional
 * confidence, filled in through setters after construction. The getters turn placeholder text into
 * null, so callers test for null rather than for the strings "null" or "N/A".
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

import java.io.Serializable;

@ScioApi
public abstract class ScioAttribute<T> implements Serializable{

    @ScioApi
    public enum AttributeType {

        @ScioApi
        NUMERIC,

        @ScioApi
        STRING,

        @ScioApi
        DATE_TIME
    }

    @ScioApi
    public abstract AttributeType getAttributeType();

    private String id;

    private T value;

    private String units;

    @ScioApi
    public String getUnits() {
        if ("null".equals(units) || "N/A".equals(units)){
            return null;
        }
        return units;
    }

    @ScioApi
    public T getValue() {

        // Only a String value can equal "null", so this mapping has an effect only when T is
        // String; values of other types come back unchanged.
        if ("null".equals(value)){
            return null;
        }
        return value;
    }

    private Double confidence;

    @ScioApi
    public ScioAttribute(String id) {
        this.id = id;
    }

    @ScioApi
    public Double getConfidence() {
        return confidence;
    }

    private String label;

    @ScioApi
    public String getLabel() {
        if ("null".equals(label) || "N/A".equals(label)){
            return null;
        }
        return label;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
