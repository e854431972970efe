package com.restlet.definitions.utils.utilitary;

/**
 * Stand-in for the RWADEF converter's media types: JSON only.
 */
public enum MediaType {
    JSON
}
