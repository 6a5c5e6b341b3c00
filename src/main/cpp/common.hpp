// Pieces shared by the native tasks and the model files: strings, saved photos and meshes.
#pragma once

#include <jni.h>

#include <opencv2/core.hpp>

#include <algorithm>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <string>
#include <vector>

namespace evrirex {

inline std::string toString(JNIEnv *env, jstring str) {
  const char *chars = env->GetStringUTFChars(str, nullptr);
  std::string result(chars);
  env->ReleaseStringUTFChars(str, chars);
  return result;
}

// The photos of one task run, kept as JPEG files in the task's temporary directory.
class PhotoStore {
 public:
  void reset(const std::string &dir, const std::string &prefix) {
    std::lock_guard<std::mutex> lock(mMutex);
    removeAllLocked();
    mDir = dir;
    mPrefix = prefix;
    mNextId = 0;
  }

  // Writes the photo and returns its id, or -1 when it can't be written.
  int save(JNIEnv *env, jbyteArray data) {
    std::vector<char> bytes(env->GetArrayLength(data));
    env->GetByteArrayRegion(data, 0, bytes.size(), reinterpret_cast<jbyte *>(bytes.data()));
    std::lock_guard<std::mutex> lock(mMutex);
    int id = mNextId++;
    std::string path = mDir + "/" + mPrefix + std::to_string(id) + ".jpg";
    std::ofstream out(path, std::ios::binary);
    out.write(bytes.data(), bytes.size());
    if (!out) {
      return -1;
    }
    mPaths[id] = path;
    return id;
  }

  // The photo's path, empty for an unknown id.
  std::string path(int id) {
    std::lock_guard<std::mutex> lock(mMutex);
    auto it = mPaths.find(id);
    return it == mPaths.end() ? std::string() : it->second;
  }

  void removeAll() {
    std::lock_guard<std::mutex> lock(mMutex);
    removeAllLocked();
  }

 private:
  void removeAllLocked() {
    for (auto &entry : mPaths) {
      std::remove(entry.second.c_str());
    }
    mPaths.clear();
  }

  std::mutex mMutex;
  std::string mDir;
  std::string mPrefix;
  int mNextId = 0;
  std::map<int, std::string> mPaths;
};

// A textured mesh in Model's layout: 5 floats a vertex (x, y, z, u, v), 3 ints a triangle and an
// RGB texture of 3 bytes a pixel.
struct Mesh {
  std::vector<float> vertices;
  std::vector<int> triangles;
  cv::Mat texture;  // CV_8UC3, RGB

  int vertexN() const { return static_cast<int>(vertices.size() / 5); }
  int triangleN() const { return static_cast<int>(triangles.size() / 3); }

  // min x, y, z then max x, y, z; all zero for a mesh with no vertices.
  void boundBox(float box[6]) const {
    std::fill(box, box + 6, 0.f);
    for (int v = 0; v < vertexN(); ++v) {
      for (int k = 0; k < 3; ++k) {
        float c = vertices[5 * v + k];
        if (v == 0 || c < box[k]) box[k] = c;
        if (v == 0 || c > box[3 + k]) box[3 + k] = c;
      }
    }
  }

  // stat: vertex count, vertex bytes, triangle count, triangle bytes, texture width, height, bytes.
  void fillStat(JNIEnv *env, jintArray stat) const {
    jint values[7] = {vertexN(), static_cast<jint>(vertices.size() * sizeof(float)), triangleN(),
                      static_cast<jint>(triangles.size() * sizeof(int)), texture.cols, texture.rows,
                      static_cast<jint>(texture.total() * 3)};
    env->SetIntArrayRegion(stat, 0, 7, values);
  }

  // Copies the mesh into direct buffers of at least the sizes that fillStat gave.
  void fillBuffers(JNIEnv *env, jobject vertexData, jobject trlData, jobject texData) const {
    copyTo(env, vertexData, vertices.data(), vertices.size() * sizeof(float));
    copyTo(env, trlData, triangles.data(), triangles.size() * sizeof(int));
    if (!texture.empty()) {
      cv::Mat tex = texture.isContinuous() ? texture : texture.clone();
      copyTo(env, texData, tex.data, tex.total() * 3);
    }
  }

 private:
  static void copyTo(JNIEnv *env, jobject buffer, const void *data, size_t bytes) {
    void *address = env->GetDirectBufferAddress(buffer);
    if (address != nullptr && env->GetDirectBufferCapacity(buffer) >= static_cast<jlong>(bytes)) {
      std::memcpy(address, data, bytes);
    }
  }
};

// Reads a mesh that Java hands over in direct buffers; false when a buffer is not direct or too small.
inline bool meshFromBuffers(JNIEnv *env, jobject vertexData, jint vertexN, jobject trlData, jint trlN,
                            jobject texData, jint texWidth, jint texHeight, Mesh &mesh) {
  const float *vertices = static_cast<const float *>(env->GetDirectBufferAddress(vertexData));
  const int *triangles = static_cast<const int *>(env->GetDirectBufferAddress(trlData));
  const unsigned char *texture = static_cast<const unsigned char *>(env->GetDirectBufferAddress(texData));
  if (vertices == nullptr || triangles == nullptr || texture == nullptr || vertexN < 0 || trlN < 0 ||
      texWidth <= 0 || texHeight <= 0 ||
      env->GetDirectBufferCapacity(vertexData) < static_cast<jlong>(vertexN) * 5 * 4 ||
      env->GetDirectBufferCapacity(trlData) < static_cast<jlong>(trlN) * 3 * 4 ||
      env->GetDirectBufferCapacity(texData) < static_cast<jlong>(texWidth) * texHeight * 3) {
    return false;
  }
  mesh.vertices.assign(vertices, vertices + 5 * vertexN);
  mesh.triangles.assign(triangles, triangles + 3 * trlN);
  mesh.texture = cv::Mat(texHeight, texWidth, CV_8UC3, const_cast<unsigned char *>(texture)).clone();
  return true;
}

// Writes an RGB texture as a JPEG file.
bool writeTexture(const std::string &path, const cv::Mat &rgb);

}  // namespace evrirex
