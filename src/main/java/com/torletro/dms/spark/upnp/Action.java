package com.torletro.dms.spark.upnp;

/**
 * A received action, as handed to control.ActionListener; the services dispatch actions by name
 * themselves, so it carries nothing.
 */
public class Action
{
}
