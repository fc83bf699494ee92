/*
 * An empty Serializable class with no fields or behaviour, so instances carry no data.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class ProjectWeeklyBean implements Serializable {
}
