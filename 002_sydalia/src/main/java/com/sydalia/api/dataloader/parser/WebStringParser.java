/*
 * Works like the trimmed web parser but does not trim. It escapes the input with encodeWebEscape
 * using the configured charset, defaulting to UTF-8. For a non-UTF-8 charset it re-decodes the
 * result through UTF-8 bytes and then stores it.
 */
package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.StringUtil;

import java.io.UnsupportedEncodingException;

public class WebStringParser extends AbstractParser{

    public static final String DEFAULT_CHARSET = "UTF-8";

    protected String charsetName;
    protected boolean isDifferentCharset = false;

    @Override
    public void init(Conf conf){
        super.init(conf);
        charsetName = conf.getString("charset", DEFAULT_CHARSET);
        // The check is an exact string comparison, so only the literal "UTF-8" skips the
        // re-decoding in parse.
        isDifferentCharset = !charsetName.equals(DEFAULT_CHARSET);
    }

    @Override
    public void parse(Record record, Object value){
        // No trim is applied here, so leading and trailing whitespace that survives escaping is
        // kept in the stored value.
        String val = StringUtil.encodeWebEscape((String)value, charsetName);
        if(isDifferentCharset){
            try {
                // Converts the escaped text to UTF-8 bytes and decodes them back as UTF-8. This
                // runs only when isDifferentCharset was set in init.
                val = new String(val.getBytes(DEFAULT_CHARSET),DEFAULT_CHARSET);
            } catch (UnsupportedEncodingException e) {
               throw new ApiRTException(e);
            }
        }
        record.setStringValue(recordFieldName, val);
    }
}
