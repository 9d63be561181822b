package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

/**
 * Attribute whose value is a Double.
 */
@ScioApi
public class ScioNumericAttribute extends ScioAttribute<Double> {
    /**
     * Leaves the value null.
     */
    @ScioApi
    public ScioNumericAttribute(String attributeId) {
        super(attributeId);
    }

    @ScioApi
    public ScioNumericAttribute(String attributeId, double value) {
        super(attributeId);

        // The double is boxed to Double here.
        setValue(value);
    }

    @Override
    @ScioApi
    public AttributeType getAttributeType() {
        return AttributeType.NUMERIC;
    }
}
