#!/bin/sh
# Usage: gecko-pdflatex.sh <template folder> <tex file>
# Runs pdflatex in the template folder, so that the PDF lands beside the .tex file. Exits non-zero
# when pdflatex fails or writes no PDF.
cd "$1" || exit 1
pdflatex -interaction=nonstopmode -halt-on-error "$2" || exit 1
test -f "${2%.tex}.pdf"
