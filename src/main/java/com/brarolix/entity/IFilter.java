/*
 * Common shape for filter choices: a Parcelable with a code and a display name, plus two shared
 * key strings.
 */
package com.brarolix.entity;

import android.os.Parcelable;

public interface IFilter extends Parcelable {
    String FILTER = "filters";
    String FILTER_TYPE = "filter_type";

    String getCode();

    String getName();
}
