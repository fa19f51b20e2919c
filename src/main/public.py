"""Writes res/values/public.xml, pinning every resource under res/ to the id that
com/dorviren/mp3/R.java gives it, and declaring the ids that layouts create with @+id/."""
import os
import re
import xml.etree.ElementTree as ET

main = os.path.dirname(os.path.abspath(__file__))
res = os.path.join(main, 'res')
table = {}
kind = None
for line in open(os.path.join(main, 'java/com/dorviren/mp3/R.java')):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+);', line)
    if m:
        table[(kind, m.group(1))] = m.group(2)

found, ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if name == 'public.xml':
            continue
        if kind != 'values':
            found.add((kind, name.split('.')[0]))
        if not name.endswith('.xml'):
            continue
        text = open(path, encoding='utf-8').read()
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            continue
        for el in ET.fromstring(text).iter():
            if el.tag == 'resources' or 'name' not in el.attrib:
                continue
            tag = el.get('type', el.tag) if el.tag == 'item' else el.tag
            tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if tag and not (el.tag == 'attr' and el.get('name').startswith('android:')):
                found.add((tag, el.get('name')))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by src/main/public.py at build time. -->', '<resources>']
out += ['    <item type="id" name="%s"/>' % i for i in sorted(ids - {n for k, n in found if k == 'id'})]
for kind, name in sorted(found | {('id', i) for i in ids}):
    key = (kind, name.replace('.', '_'))
    if key not in table:
        raise SystemExit('public.py: %s/%s has no id in com/dorviren/mp3/R.java' % key)
    out.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, table[key]))
out.append('</resources>')
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
open(os.path.join(res, 'values', 'public.xml'), 'w').write('\n'.join(out) + '\n')
