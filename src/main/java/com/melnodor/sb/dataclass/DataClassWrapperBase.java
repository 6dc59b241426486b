package com.melnodor.sb.dataclass;

/** TODO-SKELETON */
public abstract class DataClassWrapperBase {
}
