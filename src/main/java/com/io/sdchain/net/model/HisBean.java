package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Entry of HisListBean.his. Nothing reads its members, so it has none.
 */
public class HisBean implements Serializable {
}
