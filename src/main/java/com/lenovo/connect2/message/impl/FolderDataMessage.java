/*
 * Describes one folder by id, name, relative path and a root flag, all as @Expose fields.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.util.FileNameHelper;

public class FolderDataMessage extends Message {
  @Expose
  private String folderId;
  @Expose
  private String name;
  @Expose
  private String relativePath;
  @Expose
  private boolean isRoot;
  
  public FolderDataMessage(String id, String folderId, String name,
      String relativepath, boolean isRoot) {
    super(id);

    // folderId and name must be non-empty, else IllegalArgumentException; relativepath is stored
    // unchecked and may be null.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(folderId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

    this.folderId = folderId;
    this.name = name;
    this.relativePath = relativepath;
    this.isRoot = isRoot;
  }

  /**
   * Rewrites the path and name strings in place through FileNameHelper; folderId and isRoot stay
   * as they are.
   */
  public void TransferWindowsSeparatorToJavaSeparator() {
    this.relativePath = FileNameHelper
        .TransferWindowsSeparatorToJavaSeparator(relativePath);
    this.name = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(name);
  }

  public String getFolderId() {
    return folderId;
  }

  public String getName() {
    return name;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public boolean getIsRoot() {
    return isRoot;
  }
}
