package com.sydalia.api.retriever.translation.dictionary;

/** The base of the dictionaries' keys. */
public abstract class ADbDictionaryKey implements IDbDictionaryKey
{
}
