/*
 * Empty interface; it declares no methods, so implementing it adds no behavior.
 */
package com.lormevex.bt.activity;

interface OnSnapToScreenListener {

}
