// ModelsStorage's natives: a model's mesh as a binary PLY file (vertices with texture coordinates,
// then triangles) and its texture as a JPEG file beside it.
#include "common.hpp"
#include "com_evrirex_model_ModelsStorage.h"

#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <sstream>

namespace evrirex {

bool writeTexture(const std::string &path, const cv::Mat &rgb) {
  cv::Mat bgr;
  cv::cvtColor(rgb, bgr, cv::COLOR_RGB2BGR);
  return cv::imwrite(path, bgr, {cv::IMWRITE_JPEG_QUALITY, 95});
}

namespace {

const char *const PLY_VERTEX_PROPERTIES =
    "property float x\nproperty float y\nproperty float z\nproperty float u\nproperty float v\n";
const char *const PLY_FACE_PROPERTY = "property list uchar int vertex_indices\n";

bool writePly(const std::string &path, const Mesh &mesh) {
  std::ofstream out(path, std::ios::binary);
  out << "ply\nformat binary_little_endian 1.0\n"
      << "element vertex " << mesh.vertexN() << "\n" << PLY_VERTEX_PROPERTIES
      << "element face " << mesh.triangleN() << "\n" << PLY_FACE_PROPERTY << "end_header\n";
  out.write(reinterpret_cast<const char *>(mesh.vertices.data()), mesh.vertices.size() * sizeof(float));
  for (int t = 0; t < mesh.triangleN(); ++t) {
    const unsigned char three = 3;
    out.write(reinterpret_cast<const char *>(&three), 1);
    out.write(reinterpret_cast<const char *>(&mesh.triangles[3 * t]), 3 * sizeof(int));
  }
  return static_cast<bool>(out);
}

// Reads a PLY file that writePly wrote; false for a missing or broken file.
bool readPly(const std::string &path, Mesh &mesh) {
  std::ifstream in(path, std::ios::binary);
  std::string header, line;
  while (std::getline(in, line) && line != "end_header") {
    header += line + "\n";
  }
  long vertexN = -1, faceN = -1;
  std::istringstream lines(header);
  while (std::getline(lines, line)) {
    std::sscanf(line.c_str(), "element vertex %ld", &vertexN);
    std::sscanf(line.c_str(), "element face %ld", &faceN);
  }
  std::ostringstream form;
  form << "ply\nformat binary_little_endian 1.0\nelement vertex " << vertexN << "\n" << PLY_VERTEX_PROPERTIES
       << "element face " << faceN << "\n" << PLY_FACE_PROPERTY;
  if (!in || vertexN < 0 || faceN < 0 || header != form.str()) {
    return false;
  }
  mesh.vertices.resize(5 * vertexN);
  in.read(reinterpret_cast<char *>(mesh.vertices.data()), mesh.vertices.size() * sizeof(float));
  mesh.triangles.resize(3 * faceN);
  for (long t = 0; t < faceN && in; ++t) {
    unsigned char count = 0;
    in.read(reinterpret_cast<char *>(&count), 1);
    in.read(reinterpret_cast<char *>(&mesh.triangles[3 * t]), 3 * sizeof(int));
    if (count != 3) {
      return false;
    }
  }
  if (!in) {
    return false;
  }
  for (int index : mesh.triangles) {
    if (index < 0 || index >= vertexN) {
      return false;
    }
  }
  return true;
}

// The model that fillMeshStat read last, for the fillMesh call that follows it.
std::mutex gLoadedMutex;
Mesh gLoaded;

}  // namespace
}  // namespace evrirex

using namespace evrirex;

JNIEXPORT jboolean JNICALL Java_com_evrirex_model_ModelsStorage_saveMesh(
    JNIEnv *env, jobject, jstring dataFilePath, jstring textureFilePath, jfloatArray, jobject vertices,
    jint verticesN, jobject faces, jint facesN, jobject tex, jint texWidth, jint texHeight) {
  Mesh mesh;
  if (!meshFromBuffers(env, vertices, verticesN, faces, facesN, tex, texWidth, texHeight, mesh)) {
    return JNI_FALSE;
  }
  return writePly(toString(env, dataFilePath), mesh) && writeTexture(toString(env, textureFilePath), mesh.texture);
}

JNIEXPORT jboolean JNICALL Java_com_evrirex_model_ModelsStorage_fillMeshStat(
    JNIEnv *env, jobject, jstring dataFilePath, jstring textureFilePath, jfloatArray boundBox, jintArray stat) {
  Mesh mesh;
  if (!readPly(toString(env, dataFilePath), mesh)) {
    return JNI_FALSE;
  }
  cv::Mat bgr = cv::imread(toString(env, textureFilePath), cv::IMREAD_COLOR);
  if (bgr.empty()) {
    return JNI_FALSE;
  }
  cv::cvtColor(bgr, mesh.texture, cv::COLOR_BGR2RGB);
  float box[6];
  mesh.boundBox(box);
  env->SetFloatArrayRegion(boundBox, 0, 6, box);
  mesh.fillStat(env, stat);
  std::lock_guard<std::mutex> lock(gLoadedMutex);
  gLoaded = std::move(mesh);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrirex_model_ModelsStorage_fillMesh(
    JNIEnv *env, jobject, jobject vertData, jobject faceData, jobject texData) {
  std::lock_guard<std::mutex> lock(gLoadedMutex);
  gLoaded.fillBuffers(env, vertData, faceData, texData);
}
