#!/usr/bin/env bash
# Prepara o que o Gradle faria num build Android: abre os AARs (classes.jar e libs/ viram
# classes do build, res/ vai para o aapt), gera os R com o aapt do Debian e empacota recursos e
# assets num apk para o Robolectric.
set -euo pipefail
raiz=$(cd "$(dirname "$0")/.." && pwd)
alvo=$raiz/target
cap=$raiz/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$alvo/classes" "$alvo/aar-res" "$alvo/generated-sources/r" "$alvo/test-classes/com/android/tools"

res=(-S "$cap/res")
[ -d "$raiz/src/main/res" ] && res=(-S "$raiz/src/main/res" "${res[@]}")
pacotes=com.getcapacitor.android
for aar in "$alvo"/aar/*.aar; do
  nome=$(basename "$aar" .aar)
  dir=$alvo/aar-res/$nome
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$alvo/classes"
    done
    # O aapt v1 não lê duas formas novas dos valores dos AARs.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -f "$dir/classes.jar" ]; then
    pacote=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pacote" ] && grep -qa "${pacote//.//}/R\\$" <(unzip -p "$dir/classes.jar"); then
      pacotes=$pacotes:$pacote
    fi
  fi
done

# O framework-res do Debian é da API 29, que ainda não tem o tipo de serviço "microphone" (API 30):
# o aapt lê uma cópia do manifesto sem ele.
sed 's/foregroundServiceType="microphone|/foregroundServiceType="/' "$raiz/src/main/AndroidManifest.xml" > "$alvo/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$pacotes" \
  -M "$alvo/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$raiz/src/main/assets" -A "$cap/assets" \
  -J "$alvo/generated-sources/r" -F "$alvo/recursos.apk"
echo "android_resource_apk=$alvo/recursos.apk" > "$alvo/test-classes/com/android/tools/test_config.properties"
