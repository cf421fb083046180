/*
 * Callback that receives a finished task's response as a string.
 */
package com.galronia;

public interface OnTaskCompleted{
    void onTaskCompleted(String response);
}
