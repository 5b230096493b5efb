/*
 * Base for verifiers that read log files and test text against Perl5-style regular expressions.
 * matches leaves the captured groups in the shared groups field until the next call, and match
 * wraps it to return those groups or null.
 */
package com.sydalia.javaperf.verifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

/**
 * AbstractLogVerifier
 */
public abstract class AbstractLogVerifier extends AbstractVerifier
{
    protected AbstractLogVerifier()
    {
        super();
    }

    protected BufferedReader createBufferedReader(File file)
    throws IOException
    {
        FileReader fileReader = null;

        try
        {
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            return bufferedReader;
        }
        catch (IOException cause)
        {
            // close accepts null, which is what fileReader still holds when the FileReader
            // constructor itself throws.
            close(fileReader);
            throw cause;
        }
    }

    protected void close(final Reader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }


    private final Perl5Util regex = new Perl5Util();

    protected String[] groups;

    protected boolean matches(final String pattern, final String string)
    {
        // Cleared first so that a failed match never leaves groups from an earlier call.
        groups = null;
        if (!regex.match(pattern, string))
        {
            return false;
        }

        // We know we have a match. Get information
        // about what the matching expression parsed.
        MatchResult result = regex.getMatch();
        int groupCount = result.groups();
        groups = new String[groupCount];
        for (int group = 0; group < groupCount; group++)
        {
            int begin = result.beginOffset(group);
            // Group 0 is the whole match. A group that took no part in the match reports a
            // negative offset and is stored as null; for example, pattern /(a)(b)?/ on a gives a,
            // a, null.
            groups[group] = begin < 0 ? null : string.substring(begin,
                    result.endOffset(group));
        }

        return true;
    }

    protected String[] match(final String pattern, final String string)
    {
        if (!matches(pattern, string))
        {
            return null;
        }

        // Returns the same array that the groups field holds, so a later matches call replaces the
        // field but not this returned array.
        return groups;
    }
}
