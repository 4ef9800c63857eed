/*
 * Shows templates in a list: each cell loads its image with Glide. The checked cell gets the
 * primary colour as background and the rest stay transparent.
 */
package com.zenreria.zdzq.adapter

import android.graphics.Color

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenreria.zdzq.R
import com.zenreria.zdzq.entity.ZxModel

//模板网格，选中的一格底色为主色
class ModelAdapter(data: MutableList<ZxModel>) : BaseQuickAdapter<ZxModel, BaseViewHolder>(R.layout.item_model, data) {

    /**
     * -1 matches no item, so nothing is marked until a position is set.
     */
    private var checkPosition = -1

    fun getCheckPosition() = checkPosition

    fun setCheckPosition(position: Int) {
        checkPosition = position
        // Rebinds all rows so that both the old and the new checked cell repaint.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: ZxModel) {
        // The position comes from looking the item up in the adapter's data, not from the holder.
        val checked = getItemPosition(item) == checkPosition
        holder.itemView.setBackgroundColor(if (checked) ContextCompat.getColor(context, R.color.colorPrimary) else Color.TRANSPARENT)
        Glide.with(context).load(item.content).into(holder.getView(R.id.iv_model))
    }
}
