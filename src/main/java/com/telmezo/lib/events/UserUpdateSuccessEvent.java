package com.telmezo.lib.events;

/** The signed-in user's profile was fetched again. */
public class UserUpdateSuccessEvent {
}
