/*
 * Stand-in for Umeng's UpdateResponse: the details of an available update. The stand-in update
 * service never has one.
 */
package com.umeng.update;

public class UpdateResponse {
}
