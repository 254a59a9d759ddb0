package com.valsanor.common.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
