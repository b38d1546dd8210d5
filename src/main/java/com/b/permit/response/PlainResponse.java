package com.b.permit.response;

/**
 * Has no fields of its own and relies entirely on base parsing.
 */
public class PlainResponse extends ResponseBase {
}
