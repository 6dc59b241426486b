package com.melnodor.sb.dataclass.activevoice;

/**
 * Maps a data class of one schema onto a data class of another (the generated transformers
 * reorder, coerce and drop fields by name).
 */
public interface FieldTransformer {
    /**
     * @param input the instance to map; null gives null
     * @return the mapped instance (a new one, or the input itself if nothing needs mapping)
     */
    DataClassBase transform(DataClassBase input);

    /**
     * @param input the instance to map; null gives null
     * @param output an instance of the output class to fill, or null for a new one
     * @return the mapped instance
     */
    DataClassBase transform(DataClassBase input, DataClassBase output);

    /**
     * @return true if the transformer maps every instance onto itself
     */
    boolean isNoop();

    /**
     * @return the JSON form read back by {@link DataClassFactories#fieldTransformerFromJSON(Object)}
     */
    Object toJSON();

    /**
     * @return a new instance of the input class
     */
    DataClassBase newInputDataClass();

    /**
     * @return a new instance of the output class
     */
    DataClassBase newOutputDataClass();
}
