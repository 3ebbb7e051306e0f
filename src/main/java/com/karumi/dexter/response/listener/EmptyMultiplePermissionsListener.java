/*
 * MultiplePermissionsListener whose two callbacks do nothing, so a subclass can override only the
 * callback it needs.
 */
package com.karumi.dexter.response.listener;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.response.PermissionRequest;

import java.util.List;

public class EmptyMultiplePermissionsListener implements MultiplePermissionsListener {

  @Override
  public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

  }

  @Override
  public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
      PermissionToken token) {

  }
}
