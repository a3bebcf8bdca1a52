/*
 * Binds and releases the view reference SerialPortManager needs. The constructors look up the
 * required CheckBox with id hex_sendData under the given root, or under the window's decor view,
 * and store it in target.hexsend; unbind clears it and throws IllegalStateException if called a
 * second time.
 */
package com.garnotia.serialtool.comn;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garnotia.serialtool.activity.R;

public class SerialPortManager_ViewBinding implements Unbinder {
  private SerialPortManager target;

  public SerialPortManager_ViewBinding(SerialPortManager target) {
    this(target, target.getWindow().getDecorView());
  }

  public SerialPortManager_ViewBinding(SerialPortManager target, View source) {
    this.target = target;

    target.hexsend = Utils.findRequiredViewAsType(source, R.id.hex_sendData, "field 'hexsend'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SerialPortManager target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hexsend = null;
  }
}
