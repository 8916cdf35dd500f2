# Dev helper, not run by CI: regenerates README's "Left out of the build" section from pom.xml includes.
import re, subprocess, collections, os
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)),'..'))
pom=open('pom.xml').read()
inc=set(re.findall(r'<include>([^<]+)</include>',pom))
files=[f for f in subprocess.run(['git','ls-files','*.java'],capture_output=True,text=True).stdout.split() if re.match(r'00[123]_',f)]
extra=dict(l.split('\t',1) for l in open('.ci/leftout-reasons.tsv').read().splitlines() if '\t' in l) if os.path.exists('.ci/leftout-reasons.tsv') else {}
byfq=collections.defaultdict(list)
for f in files: byfq[f.split('/src/main/java/')[1]].append(f)
area=[('com/melvatro/pdf/parser/','#4'),('com/melvatro/pdf/encryption/','#4'),('com/melvatro/PdfDocument','#4'),('com/melvatro/css/','#5'),('com/melvatro/html/doc/css/','#5'),
('com/melvatro/html/parser/','#6'),('com/melvatro/html/doc/elements/','#6'),('com/melvatro/html/doc/util/','#6'),('com/melvatro/html/doc/bidi/','#6'),('org/wellarel/html/','#6'),
('com/melvatro/fonts/','#7'),('com/melvatro/cache/','#8'),('com/melvatro/html/doc/render/to/','#11'),('com/melvatro/pdf/','#11'),('com/melvatro/rtf/','#11'),
('com/melvatro/html/doc/render/','#9/#10'),('com/melvatro/html/doc/','#6'),('com/melvatro/util/','#3'),('com/melvatro/MELVATRO','#11'),('com/melvatro/','#3'),('','plug-ins, SVG engine, JSP tags, older API and tools: they wait on the areas they call')]
groups=collections.OrderedDict()
for f in sorted(files):
    if f in inc: continue
    fq=f.split('/src/main/java/')[1]
    if f in extra: why=extra[f]
    elif re.search(r'\.\d+\.java$',f): why='A.N.java piece: what it adds moves into its main file, then it is deleted'
    elif any(g in inc for g in byfq[fq] if g!=f): why='another copy of this class name is built: '+[g for g in byfq[fq] if g in inc][0].split('/')[0]
    else:
        a=next(v for k,v in area if fq.startswith(k) and (k!='com/melvatro/' or '/' not in fq[len(k):]))
        why='does not compile yet: names classes or members that are missing or stand under other names (issue '+a+')' if a.startswith('#') else 'does not compile yet ('+a+')'
    groups.setdefault(why,[]).append(f)
out=['## Left out of the build','', 'Every Java file of the three parts that pom.xml does not list, with why. The list is kept in step with pom.xml.','']
for why,fs in groups.items():
    out.append(f'### {why} ({len(fs)})')
    bydir=collections.OrderedDict()
    for f in fs: d,n=f.rsplit('/',1); bydir.setdefault(d,[]).append(n)
    for d,ns in bydir.items(): out.append(f'- `{d}/`: '+', '.join(ns))
    out.append('')
r=open('README.md').read()
i=r.index('## Left out of the build')
j=r.find('\n## ',i+5)
r=r[:i]+'\n'.join(out)+(r[j+1:] if j>=0 else '')
open('README.md','w').write(r)
