/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.selnerix.lyke.data.async_data_model;

public class AsyncGeoDataHandler {

}
