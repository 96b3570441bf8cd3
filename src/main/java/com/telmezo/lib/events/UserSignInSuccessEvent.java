package com.telmezo.lib.events;

/** The user signed in. */
public class UserSignInSuccessEvent {
}
