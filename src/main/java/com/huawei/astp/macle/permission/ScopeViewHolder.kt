/*
 * Plain holder for one permission row; ScopeAuthAdapter looks up the row's child views itself.
 */
package com.huawei.astp.macle.permission

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ScopeViewHolder( itemView: View): RecyclerView.ViewHolder(itemView) {

}
