package com.telmezo.lib.events;

/** The user signed out. */
public class UserSignOutEvent {
}
