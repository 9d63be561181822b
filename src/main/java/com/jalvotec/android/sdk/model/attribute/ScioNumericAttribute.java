/*
 * Holds a Double as a ScioAttribute tied to an id, and reports NUMERIC as its type so callers can
 * branch on it without checking the class.
 */
package com.jalvotec.android.sdk.model.attribute;

import com.jalvotec.android.ScioApi;

@ScioApi
public class ScioNumericAttribute extends ScioAttribute<Double> {

    @ScioApi
    public ScioNumericAttribute(String id) {
        super(id);
    }


    @ScioApi
    public ScioNumericAttribute(String id, Double value) {
        super(id);
        // The value is stored through the inherited setValue rather than the super constructor,
        // which takes only the id.
        setValue(value);
    }

    @Override
    @ScioApi
    public ScioAttribute.AttributeType getAttributeType() {
        return AttributeType.NUMERIC;
    }
}
