/*
 * Stand-in for a type of the commercial Flink runtime's schema evolution, which open-source Flink
 * lacks.
 */
package org.apache.flink.table.runtime.operators.evolution;

import java.util.List;

import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.inference.TypeNormalization;

/** Compares types of evolving schemas. */
public class SchemaCompatibility {

    /** Applies the normalizations to the type, in order. */
    public static DataType getNormalizedDataType(
            DataType dataType, List<TypeNormalization> typeNormalizations) {
        DataType normalized = dataType;
        for (TypeNormalization normalization : typeNormalizations) {
            normalized = normalization.normalize(normalized);
        }
        return normalized;
    }
}
