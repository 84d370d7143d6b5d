package com.lanretro.starmobile.ncw_if;

/**
 * Constants shared with the host app. The collector's own values are in CollectorConstants.
 */
public interface CollectorCommonConst {
}
