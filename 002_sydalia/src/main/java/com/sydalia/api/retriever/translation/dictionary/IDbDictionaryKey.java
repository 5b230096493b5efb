package com.sydalia.api.retriever.translation.dictionary;

/** The key of a dictionary entry; dictionaries keep their entries sorted by it. */
public interface IDbDictionaryKey extends Comparable<Object>
{
}
