/*
 * Lists payment cards in a RecyclerView, one CreditCardView per row. A null or empty list still
 * yields one row bound to null. Row backgrounds cycle through three drawables by position.
 * deleteCard and makeCardDefault change the shared list or its cards in place, then refresh every
 * row.
 */
package com.veldelia.brite.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.veldelia.brite.R
import com.veldelia.brite.api.payment.Card
import com.veldelia.brite.views.CreditCardView

class CardsAdapter(
    internal var context: Context,
    private val  cardsList: MutableList<Card>?,
     private val listener: CreditCardView.CreditCardClickEvents
) : RecyclerView.Adapter<CardsAdapter.CardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val cardView = CreditCardView(context)
        // Copies the parent's params, then only width and height are overridden.
        val lp = ViewGroup.LayoutParams(parent.layoutParams)
        lp.width=ViewGroup.LayoutParams.MATCH_PARENT
        lp.height=ViewGroup.LayoutParams.WRAP_CONTENT
        cardView.layoutParams=lp
        cardView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
        return CardViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // Matches getItemCount: with no cards there is one row, bound to null.
        holder.cardView.bind(if (cardsList==null||cardsList.isNullOrEmpty()) null else cardsList[position])
        holder.cardView.setCardClickEventListener(listener)
        holder.cardView.setBg(
            when(position%3){
                0->R.drawable.credit_card_bg_blue
                1->R.drawable.credit_card_bg_yellow
                else->R.drawable.credit_card_bg_pink

            }
        )
    }

    override fun getItemCount(): Int {
        return if (cardsList==null||cardsList.isNullOrEmpty())1 else cardsList.size
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
          var cardView: CreditCardView = itemView as CreditCardView
    }

    fun deleteCard(id: String) {
        if(cardsList==null)return
        // Only the first card with this id is removed. The break stops the loop right after the
        // removal; with standard Java lists, going on would throw ConcurrentModificationException.
        for (card in cardsList) {
            if(card.id==id) {
                cardsList.remove(card)
                break
            }
        }
        notifyDataSetChanged()
    }

    fun makeCardDefault(id: String) {
        if(cardsList==null)return
        for (card in cardsList) {
            // Every card is rewritten, so the old default is cleared; an id that matches no card
            // leaves no card default.
            card._default=card.id==id
        }
        notifyDataSetChanged()
    }
}
