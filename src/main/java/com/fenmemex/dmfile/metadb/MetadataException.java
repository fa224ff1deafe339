/*
 * Exception carrying a text code, an error text, a numeric metadata result code and an optional
 * causing exception, each returned by its own getter; getMessage joins them into one
 * newline-terminated line.
 */
package com.fenmemex.dmfile.metadb;

public class MetadataException extends Exception {
    private static final String MDH_PREFIX = "MDH";
    String code_;
    String error_;
    Exception e_;
    int mdCode_;

    public MetadataException(String code, String error, int mdCode) {
        code_ = code;
        error_ = error;
        mdCode_ = mdCode;
    }

    public MetadataException(String code, String error, int mdCode, Exception e) {
        code_ = code;
        error_ = error;
        mdCode_ = mdCode;
        e_ = e;
    }

    public String getCode() {
        return code_;
    }

    public int getMdCode() {
        return mdCode_;
    }

    public String getError() {
        return error_;
    }

    public Exception getException() {
        return e_;
    }

    @Override
    public String getMessage() {
        // With no cause, code "MDH12", error "bad" and mdCode 3 give "12 bad 3" plus a newline;
        // code_ must not be null, since startsWith is called on it.
        StringBuffer buffer = new StringBuffer();

        //  strip the MDH prefix from the code, leaving code_ as it was given
        String code = code_;
        if (code.startsWith(MDH_PREFIX)) {
            code = code.substring(MDH_PREFIX.length());
        }
        String reason = null;
        if (e_ == null) {
            buffer.append(code).append(" ").append(error_).append(" ").append(mdCode_).append("\n");
        }
        else {
            // A cause with a null or empty message is shown by its class name instead, in
            // parentheses before mdCode.
            if (e_.getMessage() != null  && e_.getMessage().length() != 0) {
                reason = e_.getMessage();
            }
            else {
                reason = e_.getClass().getName();
            }
            buffer.append(code).append(" ").append(error_);
            buffer.append(" (").append(reason). append(")").append(" ").append(mdCode_).append("\n");
        }
        return buffer.toString();
    }
}
