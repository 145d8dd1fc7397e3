/*
 * Declares KeywordSpotter as a public class with no fields or methods.
 */
package com.baidu.svail.triggerword;

public class KeywordSpotter {
}
