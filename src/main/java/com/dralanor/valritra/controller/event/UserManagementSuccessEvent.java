package com.dralanor.valritra.controller.event;

/**
 * Posted once the user management process has registered the device and synced the user.
 */
public class UserManagementSuccessEvent {
}
