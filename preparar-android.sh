#!/usr/bin/env bash
# Chamado pelo pom.xml (generate-sources): abre os AARs, traz o cordova-android do npm e gera o R com o aapt.
set -eu
classes=target/classes; cordova=target/cordova; r=target/generated-sources/r
for f in target/aars/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    python3 -m zipfile -e "$f" "$d"
    [ ! -f "$d/classes.jar" ] || python3 -m zipfile -e "$d/classes.jar" "$classes"
  fi
done
if [ ! -d "$cordova/package" ]; then
  mkdir -p "$cordova"
  (cd "$cordova" && npm pack --silent cordova-android@8.1.0 >/dev/null && tar xzf cordova-android-8.1.0.tgz)
fi
S=""; P="br.gov.miterio.receita.perguntas:br.gov.miterio.receita.avaliacao"
for d in target/aar/*/; do
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F target/resources.ap_ --extra-packages "$P"
# irpf.Manifest já está nas fontes
rm -f "$r"/br/gov/miterio/receita/*/Manifest.java
