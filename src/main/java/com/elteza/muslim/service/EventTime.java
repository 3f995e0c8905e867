/*
 * Carries one event's code and the seconds remaining until it.
 */
package com.elteza.muslim.service;

public class EventTime
{
    public int code;
    public long time;
}
