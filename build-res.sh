#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and makes R and target/resources.ap_ with aapt.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
res=() pkgs=com.garnelin.appcommon
for aar in "$t"/aar/*.aar; do
	d="$t/aar-x/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$d"
	# exit 11: a classes.jar with nothing outside META-INF
	if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$t/classes" || [ $? -eq 11 ]; fi
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
	--extra-packages "$pkgs" -F "$t/resources.ap_"
