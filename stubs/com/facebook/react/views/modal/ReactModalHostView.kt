// Stand-in for React Native's ReactModalHostView (com.facebook.react.views.modal): a view in the
// activity's tree whose content shows in a dialog window of its own.
package com.facebook.react.views.modal

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup

class ReactModalHostView(context: Context) : ViewGroup(context) {
  var dialog: Dialog? = null
    private set

  fun showOrUpdate() {
    val shown = dialog ?: Dialog(context).also { dialog = it }
    shown.show()
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
