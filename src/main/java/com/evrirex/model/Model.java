package com.evrirex.model;

import java.nio.ByteBuffer;

//Model contains data for static textured model
public class Model
{
  public float[] boundBox;
  /**
   * Each count is paired with the byte buffer that follows it.
   */
  public int vertexN;
  public ByteBuffer vertexData;
  public int trlN;
  public ByteBuffer trlData;
  public int texWidth;
  public int texHeight;
  public ByteBuffer texData;
}
