package com.sydalia.api.sharedutil.utilities;

/**
 * Marks a class of which InstanceFactory keeps one instance per configuration context.
 */
public interface GlobalContextInstanceInterface {
}
