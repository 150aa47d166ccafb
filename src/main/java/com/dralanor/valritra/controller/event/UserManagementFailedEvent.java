package com.dralanor.valritra.controller.event;

/**
 * Posted when the user management process could not complete.
 */
public class UserManagementFailedEvent {
}
