/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.melvozo.editor.totd.loginAndVip.model;

public class UserEvent {
}
