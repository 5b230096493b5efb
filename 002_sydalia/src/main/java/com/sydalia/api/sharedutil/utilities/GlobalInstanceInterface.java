package com.sydalia.api.sharedutil.utilities;

/**
 * Marks a class of which InstanceFactory keeps one instance for the whole process.
 */
public interface GlobalInstanceInterface {
}
