/*
 * An empty serializable class used as the type of PayResultMessage's data field.
 */
package com.common;

import java.io.Serializable;

public class GoogleResultInfo implements Serializable {
}
