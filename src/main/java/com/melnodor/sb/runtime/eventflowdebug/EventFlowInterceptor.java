package com.melnodor.sb.runtime.eventflowdebug;

/**
 * TODO
 */
public abstract class EventFlowInterceptor  {
}
