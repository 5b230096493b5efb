package com.sydalia.shared.util.taskpools;

import java.util.LinkedList;

/**
 * The tasks that wait in a pool for a thread, first in first out.
 */
public class TasksQueue extends LinkedList<Runnable>
{
}
