package com.melnodor.sb.dataclass;

/** TODO-SKELETON */
public class DataClassTupleGen {
}
