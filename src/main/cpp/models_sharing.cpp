// ModelsSharing's native: a model as Wavefront OBJ files (model.obj, model.mtl, texture.jpg) in a
// directory of their own, ready to be zipped for upload.
#include "common.hpp"
#include "com_evrirex_model_ModelsSharing.h"

#include <cerrno>
#include <sys/stat.h>

using namespace evrirex;

namespace {

// Creates the directory and its parents; true when it exists afterwards.
bool makeDirs(const std::string &dir) {
  for (size_t slash = dir.find('/', 1); ; slash = dir.find('/', slash + 1)) {
    std::string part = dir.substr(0, slash);
    if (mkdir(part.c_str(), 0775) != 0 && errno != EEXIST) {
      return false;
    }
    if (slash == std::string::npos) {
      break;
    }
  }
  struct stat info;
  return stat(dir.c_str(), &info) == 0 && S_ISDIR(info.st_mode);
}

}  // namespace

JNIEXPORT jboolean JNICALL Java_com_evrirex_model_ModelsSharing_prepareObjModelFilesNative(
    JNIEnv *env, jobject, jstring modelDirPath, jfloatArray, jobject vertexData, jint vertexN,
    jobject trlData, jint trlN, jobject texData, jint texWidth, jint texHeight) {
  Mesh mesh;
  std::string dir = toString(env, modelDirPath);
  if (!meshFromBuffers(env, vertexData, vertexN, trlData, trlN, texData, texWidth, texHeight, mesh) ||
      !makeDirs(dir)) {
    return JNI_FALSE;
  }

  std::ofstream mtl(dir + "/model.mtl");
  mtl << "newmtl texture\nKa 1 1 1\nKd 1 1 1\nmap_Kd texture.jpg\n";

  std::ofstream obj(dir + "/model.obj");
  obj << "mtllib model.mtl\nusemtl texture\n";
  for (int v = 0; v < mesh.vertexN(); ++v) {
    const float *p = &mesh.vertices[5 * v];
    obj << "v " << p[0] << " " << p[1] << " " << p[2] << "\n";
  }
  // OBJ's texture rows run upwards, the texture's downwards.
  for (int v = 0; v < mesh.vertexN(); ++v) {
    const float *p = &mesh.vertices[5 * v];
    obj << "vt " << p[3] << " " << 1.f - p[4] << "\n";
  }
  for (int t = 0; t < mesh.triangleN(); ++t) {
    obj << "f";
    for (int k = 0; k < 3; ++k) {
      int index = mesh.triangles[3 * t + k] + 1;
      obj << " " << index << "/" << index;
    }
    obj << "\n";
  }
  obj.close();
  mtl.close();
  return obj && mtl && writeTexture(dir + "/texture.jpg", mesh.texture);
}
